/*
 * Receives the outcome of one line selection request made through the manager.
 */
package com.garsadex.ssl.service.line;

public interface SelectLineCallback {

    void onSelectLineSuccess(LineResult lineResult, boolean lineChanged);

    void onSelectLineFailed(int errorCode);
}
