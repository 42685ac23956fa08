/*
 * Groups string constants for the merchant partner ID, the seller account that receives payments,
 * the merchant private key and a public key.
 */
package com.zenbefen.android.main.alipay;

public final class Keys {
	//合作商户ID
	public static final String DEFAULT_PARTNER = "YOUR_PARTNER_ID"; 

	//收款支付宝账号，一般情况下收款账号就是签约账号
	public static final String DEFAULT_SELLER = "YOUR_SELLER_ID";

	//商户私钥，
	public static final String PRIVATE = "YOUR_PRIVATE_KEY";

	//公钥
	public static final String PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDKJ/o6N8Q84XKajIgn1Ksmdyr8owbIau8rx59HH5uLVzf/x845TPRGzNzfIkFGl2KoMeGSJEliELfn0PcJiXAZkNoSVQJDa0rGdX5PA1jZZKJO7nLArAEKUEHpO64Y/GAS47zZ6Ncy87mVvXXGpnEGzYXbH3JHSXY42SFwGn2iLwIDAQAB";

}
