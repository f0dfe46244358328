package com.caltavel.versioning;

public class DocVersioning {
}
