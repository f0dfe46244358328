package com.caltavel;

public class DataServices {
}
