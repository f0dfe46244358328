package com.caltavel.terminal;

public class Terminal {
}
