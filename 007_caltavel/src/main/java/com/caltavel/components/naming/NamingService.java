package com.caltavel.components.naming;

public class NamingService {
}
