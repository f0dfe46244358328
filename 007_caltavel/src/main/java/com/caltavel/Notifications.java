package com.caltavel;

public class Notifications {
}
