/*
 * Builds the plain-text commands sent to devices. Each starts with a k0 command number, followed
 * by the k6 command user and, for one command, a k8 account. The pairs are written as key$value
 * and joined with &, the same format that DeviceResult and KeyValueMap parse.
 */
package com.bradavan.dtcloud.device.transport;

public class DeviceCommands {

    /**
     * k0$4：命令编号;
     * k6：命令用户;
     *
     * @param cmdUser 命令用户
     */
    public static String buildUserCommand(String cmdUser) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("k0$4");
        cmd.append("&");
        // cmdUser is appended as given, so a null becomes the text null. Example:
        // buildUserCommand("u1") returns k0$4&k6$u1. A value containing & or $ would split into
        // extra pairs when parsed.
        cmd.append("k6$" + cmdUser);
        return cmd.toString();
    }


    /**
     * k0$5：命令编号;
     * k6：命令用户;
     * k8：账号;
     *
     * @param cmdUser 命令用户
     * @param account 账号
     */
    public static String buildUserAccountCommand(String cmdUser, String account) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("k0$5");
        cmd.append("&");
        cmd.append("k6$" + cmdUser);
        cmd.append("&");
        // Example: buildUserAccountCommand("u1", "a2") returns k0$5&k6$u1&k8$a2.
        cmd.append("k8$" + account);
        return cmd.toString();
    }

    /**
     * k0$8：命令编号;
     * k6：命令用户;
     *
     * @param cmdUser 命令用户
     */
    public static String buildUserResetCommand(String cmdUser) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("k0$8");
        cmd.append("&");
        // Same shape as buildUserCommand; only the command number differs.
        cmd.append("k6$" + cmdUser);
        return cmd.toString();
    }


    /**
     * k0$9：命令编号;
     * k6：命令用户;
     *
     * @param cmdUser 命令用户
     */
    public static String buildUserStatusCommand(String cmdUser) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("k0$9");
        cmd.append("&");
        cmd.append("k6$" + cmdUser);
        return cmd.toString();
    }

}
