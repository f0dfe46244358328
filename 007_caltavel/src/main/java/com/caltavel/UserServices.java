package com.caltavel;

public class UserServices {
}
