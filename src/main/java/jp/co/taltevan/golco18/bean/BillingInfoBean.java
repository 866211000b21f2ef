/*
 * Holds one Market purchase result as a serializable record: the product id and name, the price,
 * the managed type from Consts, and a result message.
 */
package jp.co.taltevan.golco18.bean;

import java.io.Serializable;

import jp.co.taltevan.golco18.billing.Consts;

/**
 * MARKETの購入情報を格納する
 */
public class BillingInfoBean implements Serializable {

	private static final long serialVersionUID = -583838995503525437L;

	/** 商品番号（Productエンティティ）の番号 */
	public String ProductId;
	/** 商品名 */
	public String ItemName;
	/** Market価格 */
	public int Price;
	/** 消費・反復の形態 */
	public Consts.Managed ManagedType;
	/** 処理結果文字列 */
	public String Message;
}
