// Stand-in for the platform's kd.bos.dc.utils.AccountUtils: looks accounts up in the stand-in data file.
package kd.bos.dc.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.api.model.Account;
import kd.bos.openapi.standin.StandinData;

public class AccountUtils {

	/** Null when no account has this id. */
	public static Account getAccountById(String accountId) {
		JSONObject account = StandinData.find("accounts", "id", accountId);
		return account == null ? null : new Account(account.getString("id"), account.getString("tenant"));
	}
}
