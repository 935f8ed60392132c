/*
 * Bundles the base data and terms fetched from the remote API, and builds that bundle through a
 * chain of three requests on one operation queue. The endpoint check runs first; only on success
 * is the base-data request queued, and only once base data arrives is the terms request queued, so
 * each step depends on the one before. Any failure ends the chain by passing null to the
 * completion, and a cancelled queue makes the later steps return without calling it.
 */
package de.ixvara.tinnitracks.models.register;

import com.lorrirel.utils.io.request.OperationQueue;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIBaseData;
import de.ixvara.tinnitracks.models.remote.APITerms;

public class RegisterDataBase {

    //region *** Variables ***
    private final APIBaseData baseData;
    private final APITerms terms;
    //endregion

    //region *** Getters and Setters ***
    public APIBaseData getBaseData() {
        return baseData;
    }

    public APITerms getTerms() {
        return terms;
    }
    //endregion

    public RegisterDataBase(APIBaseData baseData, APITerms terms) {
        this.baseData = baseData;
        this.terms = terms;
    }

    /**
     * Requests the minimal information from the remote API to complete the shown views.
     * @param remoteAPI API to use
     * @param completion Completion handler to call
     * @return The operation queue used to process remote calls. Use cancel to stop processing.
     */
    public static OperationQueue requestFormRemoteAPI(final RemoteAPI remoteAPI, final RemoteAPI.APIResponseListener<RegisterDataBase> completion) {
        // The queue is returned at once, before any response, so the caller can cancel it; the
        // listeners capture it to queue the next step and to check for cancellation.
        final OperationQueue process = new OperationQueue();
        process.next(remoteAPI.ensureExistingEndpointCompletion(new RemoteAPI.APIResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean aObject, String aMessage, URLResponse aResponse) {
                // A false result stops the chain here; the completion gets null with the message
                // and response of this failed check.
                if (aObject != true) {
                    // Stop on first fail
                    if (completion != null) {
                        completion.onResponse(null, aMessage, aResponse);
                    }
                } else {
                    process.next(remoteAPI.requestGetCommonsBaseCompletion(new RemoteAPI.APIResponseListener<APIBaseData>() {
                        @Override
                        public void onResponse(final APIBaseData baseData, String aMessage, URLResponse aResponse) {
                            // Once cancelled, the completion is not called at all, so a caller
                            // that cancels must not wait for it.
                            if (process.hasBeenCancelled()) {
                                // We no longer care
                            } else if (baseData == null) {
                                // Stop on first fail
                                if (completion != null) {
                                    completion.onResponse(null, aMessage, aResponse);
                                }
                            } else {
                                // The terms request is queued with a null version; baseData is
                                // final so this inner listener can pair it with the terms.
                                process.next(remoteAPI.requestGetCommonsTermsWithVersion(null, new RemoteAPI.APIResponseListener<APITerms>() {
                                    @Override
                                    public void onResponse(final APITerms terms, String aMessage, URLResponse aResponse) {
                                        if (process.hasBeenCancelled()) {
                                            // We no longer care
                                        } else if (terms == null) {
                                            // Stop on first fail
                                            if (completion != null) {
                                                completion.onResponse(null, aMessage, aResponse);
                                            }
                                        } else {
                                            // Both parts are non-null here, so a non-null result
                                            // always carries base data and terms; the message and
                                            // response passed on are those of the terms request.
                                            RegisterDataBase base = new RegisterDataBase(baseData, terms);
                                            if (completion != null) {
                                                completion.onResponse(base, aMessage, aResponse);
                                            }
                                        }
                                    }
                                }));
                            }
                        }
                    }));
                }
            }
        }));
        return process;
    }
}
