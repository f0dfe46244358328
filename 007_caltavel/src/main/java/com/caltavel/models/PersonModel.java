package com.caltavel.models;

public class PersonModel {
}
