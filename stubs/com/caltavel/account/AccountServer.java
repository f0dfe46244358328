/*
 * Stand-in for the Caltavel account server, the sign-in service that com.caltavel.AccountService
 * asks about a person's account (its holder, e-mail address and subscription status). The real
 * server can't be had, so this plain stand-in knows no account: every lookup answers that the
 * account is unknown. It verifies nothing and grants nothing, so no subscription or trial check
 * of the program can pass through it.
 */
package com.caltavel.account;

import java.io.IOException;
import java.util.Map;

public final class AccountServer {

	private AccountServer() {
	}

	/**
	 * The account with this id or, when the id is null, this e-mail address, as fields (id, name,
	 * email, status, daysLeft), or null when the server knows no such account.
	 *
	 * @throws IOException when the server can't be reached
	 */
	public static Map lookup(String accountID, String email) throws IOException {
		return null;
	}
}
