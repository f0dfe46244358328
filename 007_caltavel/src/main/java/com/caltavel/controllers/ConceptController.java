package com.caltavel.controllers;

public class ConceptController {
}
