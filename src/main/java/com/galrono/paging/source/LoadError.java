package com.galrono.paging.source;

// marks a failed load reported through a result callback
public interface LoadError {
}
