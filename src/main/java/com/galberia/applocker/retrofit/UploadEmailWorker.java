/*
 * Runs as a WorkManager job that reads the latest stored email from the app's email repository. If
 * the email is present and valid, the job posts it to the server API and logs the response. It
 * reports success when the server took the email, retry when the request could not be made, and
 * failure when the server refused it or nothing valid is stored.
 */
package com.galberia.applocker.retrofit;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import b5.ApiResponse;

import com.galberia.applocker.retrofit.models.EmailModel;

import b3.ApiClient;
import b3.EmailService;
import b3.EmailValidator;
import j2.AppContainer;
import w5.EmailCall;

import java.io.IOException;

public class UploadEmailWorker extends Worker {

    public UploadEmailWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    private Result uploadEmail(EmailModel emailModel) {
        Log.d("UploadEmailWorker", "upLoadEmail");
        EmailService service = ApiClient.getInstance().create(EmailService.class);
        EmailCall call = service.postEmail(emailModel);
        try {
            // execute() blocks on the worker's background thread. A refused request has no body;
            // an IOException means the request could not be made, so WorkManager retries it.
            ApiResponse apiResponse = call.execute().body();
            if (apiResponse == null) {
                return Result.failure();
            }
            Log.d("UploadEmailWorker", "result: " + apiResponse.asString());
            return Result.success();
        } catch (IOException e) {
            e.printStackTrace();
            return Result.retry();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("UploadEmailWorker", "doWork");

        EmailModel emailModel = AppContainer.from(getApplicationContext()).emailRepository().getLatest();
        if (emailModel != null && EmailValidator.isValid(emailModel.getEmail())) {
            return uploadEmail(emailModel);
        }
        // Returning failure rather than retry means WorkManager will not run this request again.
        return Result.failure();
    }
}
