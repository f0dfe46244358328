package com.caltavel;

public class AccountService {
}
