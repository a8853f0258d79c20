package com.brimevia.services.newapiretrofit.models;

/**
 * Payload of its backend call; no part of the app reads its fields.
 */
public class Debugging extends JsonModel {
}
