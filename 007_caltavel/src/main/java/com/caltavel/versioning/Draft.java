package com.caltavel.versioning;

public class Draft {
}
