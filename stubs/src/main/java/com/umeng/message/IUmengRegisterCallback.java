package com.umeng.message;

/** Stand-in for the Umeng push SDK's registration callback (com.umeng.message.IUmengRegisterCallback). */
public interface IUmengRegisterCallback {
	void onSuccess(String deviceToken);

	void onFailure(String errCode, String errDesc);
}
