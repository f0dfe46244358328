package com.caltavel.models;

public class ProjectModel {
}
