package com.caltavel;

public class Network {
}
