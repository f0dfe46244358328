package com.caltavel.components.naming;

public interface NamingServiceListener {
}
