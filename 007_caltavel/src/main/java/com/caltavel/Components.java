package com.caltavel;

public class Components {
}
