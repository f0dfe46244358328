package com.caltavel.terminal;

public class JConsole {
}
