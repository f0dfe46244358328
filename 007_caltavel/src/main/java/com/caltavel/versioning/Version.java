package com.caltavel.versioning;

public class Version {
}
