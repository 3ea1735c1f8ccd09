/*
 * Holds a string id and, when run against a connected client, casts that client to zzm, wraps
 * itself in a zzl callback and hands callback and id to zzb on the object from the client's zzq().
 * Failures come back as the bare status.
 */
package com.google.android.gms.internal.appinvite;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzi extends zzh {
    private final String id;

    public zzi(zzf api, GoogleApiClient client, String str) {
        super(client);
        this.id = str;
    }

    @Override
    protected final Result createFailedResult(Status status) {
        // Status implements Result, so the failure status itself serves as the failed result.
        return status;
    }

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        zzm inviteClient = (zzm) client;
        zzl callback = new zzl(this);
        String str = this.id;
        // A RemoteException is passed on to the caller, which fails the pending result with it.
        ((zzq) inviteClient.zzq()).zzb(callback, str);
    }
}
