package com.caltavel.models;

public class ConceptModel {
}
