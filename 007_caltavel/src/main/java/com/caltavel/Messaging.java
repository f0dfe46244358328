package com.caltavel;

public class Messaging {
}
