// Stand-in for the nanotasks-style background job library (not served by any registry):
// the work a TaskRunner runs off the main thread.
package com.tasks;

public interface BackgroundTask<T> {
    T call() throws Exception;
}
