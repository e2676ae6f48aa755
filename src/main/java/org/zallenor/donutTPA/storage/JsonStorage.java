package org.zallenor.donutTPA.storage;

public class JsonStorage {
}
