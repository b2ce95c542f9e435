/*
 * Maps numeric server return codes to Chinese error messages for display to the user. All the
 * logic is one static switch with no state, so it can be called from any thread. Codes 1001
 * through 1086 each have an entry, as does 500. Any other code gets a generic "no message found
 * for this return code" text.
 */
package com.weldatra.paysdk.utils;

/**
 * 专门获取返回码对应错误信息的类
 *
 */

public class MCErrorCodeUtils {

    /**
     * Always returns a non-null string, even for 0 or negative codes, which reach the default
     * branch. Several codes share the same text (1023 and 1027, 1033 and 1082, 1034 and 1057, 1035
     * and 1045, 1051 and 1054, 1061 and 1064, 1078 and 1086), so the message alone cannot identify
     * the code.
     */
    public static String getErrorMsg(int errorCode) {

        // This initial value is never returned, because every branch, including default, assigns
        // result.
        String result = "";
        switch (errorCode) {
            // Codes 1001 to 1010 cover request checks and setup: empty data, failed Sign and token
            // checks, missing or disabled users, wrong passwords, and SMS or payment not
            // configured.
            case 1001:
                result = "数据不能为空";
                break;
            case 1002:
                result = "Sign验证失败";
                break;
            case 1003:
                result = "token验证失败";
                break;
            case 1004:
                result = "用户不存在或被禁用";
                break;
            case 1005:
                result = "密码错误";
                break;
            case 1006:
                result = "旧密码输入不正确";
                break;
            case 1007:
                result = "用户名不存在";
                break;
            case 1008:
                result = "没有配置短信发送";
                break;
            case 1009:
                result = "没有配置支付(支付宝微信等)";
                break;
            case 1010:
                result = "验证码发送失败，请重新获取";
                break;
            // Codes 1011 to 1024 cover the recharge amount, failed updates and unbinding, gift
            // packs, empty email, and the verification-code flow: empty, not requested, timed out,
            // wrong, or sent too often.
            case 1011:
                result = "充值金额有误";
                break;
            case 1012:
                result = "修改失败";
                break;
            case 1013:
                result = "解绑失败";
                break;
            case 1014:
                result = "您已经领取过该礼包";
                break;
            case 1015:
                result = "暂无礼包(激活码)";
                break;
            case 1016:
                result = "邮箱不能为空";
                break;
            case 1017:
                result = "用户已存在";
                break;
            case 1018:
                result = "发送失败";
                break;
            case 1019:
                result = "验证码不能为空";
                break;
            case 1020:
                result = "请先获取验证码";
                break;
            case 1021:
                result = "验证码超时";
                break;
            case 1022:
                result = "验证码错误";
                break;
            case 1023:
                result = "注册失败";
                break;
            case 1024:
                result = "验证码发送过于频繁";
                break;
            // Codes 1025 to 1040 cover invalid usernames, sensitive words, unknown errors, empty
            // phone numbers, limits on UC users, expired sessions, missing games and server lists,
            // and comments.
            case 1025:
                result = "用户名不合法";
                break;
            case 1026:
                result = "包含敏感字符";
                break;
            case 1027:
                result = "注册失败";
                break;
            case 1028:
                result = "未知错误";
                break;
            case 1029:
                result = "手机号不能为空";
                break;
            case 1030:
                result = "UC用户无法更改";
                break;
            case 1031:
                result = "更新失败";
                break;
            case 1032:
                result = "信息过期，请重新登录";
                break;
            case 1033:
                result = "暂无数据";
                break;
            case 1034:
                result = "游戏不存在";
                break;
            case 1035:
                result = "开服列表为空";
                break;
            case 1036:
                result = "评论太长";
                break;
            case 1037:
                result = "暂无评论";
                break;
            case 1038:
                result = "UC用户不支持";
                break;
            case 1039:
                result = "该用户未绑定手机号";
                break;
            case 1040:
                result = "游戏类型为空";
                break;
            // Codes 1041 to 1060 cover game lists and favourites, articles, gift records, version
            // and address errors, uploads, add, edit and delete failures, product and payment
            // options, rewards, daily sign-in and purchases.
            case 1041:
                result = "没有游戏";
                break;
            case 1042:
                result = "游戏名称不能为空";
                break;
            case 1043:
                result = "操作失败";
                break;
            case 1044:
                result = "未收藏游戏";
                break;
            case 1045:
                result = "开服列表为空";
                break;
            case 1046:
                result = "暂无文章";
                break;
            case 1047:
                result = "暂无礼包记录";
                break;
            case 1048:
                result = "游戏版本错误";
                break;
            case 1049:
                result = "地址错误";
                break;
            case 1050:
                result = "未上传原包";
                break;
            case 1051:
                result = "删除失败";
                break;
            case 1052:
                result = "添加失败";
                break;
            case 1053:
                result = "编辑失败";
                break;
            case 1054:
                result = "删除失败";
                break;
            case 1055:
                result = "商品信息错误";
                break;
            case 1056:
                result = "暂无该支付选项";
                break;
            case 1057:
                result = "游戏不存在";
                break;
            case 1058:
                result = "此奖励不存在或被禁用";
                break;
            case 1059:
                result = "今日已签过";
                break;
            case 1060:
                result = "购买失败";
                break;
            // Codes 1061 to 1086 cover empty records, exchange and upload failures, mismatched
            // user data, used-up SMS quota, failed interface calls, WeChat setup, balance, payment
            // status and method, and real-name verification.
            case 1061:
                result = "暂无记录";
                break;
            case 1062:
                result = "数据不存在";
                break;
            case 1063:
                result = "兑换失败";
                break;
            case 1064:
                result = "暂无记录";
                break;
            case 1065:
                result = "上传失败";
                break;
            case 1066:
                result = "用户数据异常";
                break;
            case 1067:
                result = "短信数量已经使用完";
                break;
            case 1068:
                result = "连接接口失败";
                break;
            case 1069:
                result = "用户数据不匹配";
                break;
            case 1070:
                result = "用户数据更新失败";
                break;
            case 1071:
                // Tells the user to bind an official account on the WeChat open platform.
                result = "请到微信开放平台（open.weixin.qq.com）绑定公众号";
                break;
            case 1072:
                result = "数据获取失败！";
                break;
            case 1073:
                result = "已存在该uc用户名";
                break;
            case 1074:
                result = "修改信息不明确";
                break;
            case 1075:
                result = "UC用户数据异常";
                break;
            case 1076:
                result = "余额不足";
                break;
            case 1077:
                result = "支付状态修改失败";
                break;
            case 1078:
                result = "支付失败";
                break;
            case 1079:
                result = "未设置支付账号";
                break;
            case 1080:
                result = "UC用户暂不支持";
                break;
            case 1081:
                result = "支付方式不明确";
                break;
            case 1082:
                result = "暂无数据";
                break;
            case 1083:
                result = "微信登录appid/appsecret为空";
                break;
            case 1084:
                result = "未发送短信验证码";
                break;
            case 1085:
                result = "实名认证暂未开启";
                break;
            case 1086:
                result = "支付失败";
                break;
            // 500 lies outside the 1001 to 1086 block and reports a WeChat wap payment
            // configuration error. Its position in the switch does not affect matching.
            case 500:
                result = "官方微信wap支付配置错误";
                break;
            // Any unlisted code, e.g. 999 or 1087, ends up here.
            default:
                result = "未找到与返回码对应的错误信息";
                break;
        }
        return result;

    }

}
