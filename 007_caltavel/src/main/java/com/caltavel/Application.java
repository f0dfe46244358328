package com.caltavel;

public interface Application {
}
