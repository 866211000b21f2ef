/*
 * Holds billing constants; the Managed enum has one value, UNMANAGED.
 */
package jp.co.taltevan.golco18.billing;

/**
 * 課金の定数。
 */
public class Consts {

	/** 消費・反復の形態 */
	public enum Managed {
		UNMANAGED
	}
}
