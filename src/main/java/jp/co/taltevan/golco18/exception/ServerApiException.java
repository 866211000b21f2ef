/*
 * A checked exception that carries only a message, which it passes straight to Exception.
 */
package jp.co.taltevan.golco18.exception;

/**
 * サーバーAPIがエラー（retが0以外）を返したときの例外。メッセージはサーバーのmsg。
 */
public class ServerApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerApiException(String msg) {
		super(msg);
	}
}
