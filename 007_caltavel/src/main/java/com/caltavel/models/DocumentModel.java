package com.caltavel.models;

public class DocumentModel {
}
