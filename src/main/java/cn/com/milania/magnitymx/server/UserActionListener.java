/*
 * Notifies listeners of a successful login or logout.
 */
package cn.com.milania.magnitymx.server;

public interface UserActionListener {

    void loginSucc();/*登入成功*/

    void logoutSucc();/*登出成功*/
}
