// Stand-in for the Fabric SDK (not served by any registry): its AsyncTask, handed on to Android's.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
