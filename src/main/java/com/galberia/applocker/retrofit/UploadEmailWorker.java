/*
 * Runs as a WorkManager job that reads the latest stored email from the app's email repository. If
 * the email is present and valid, the job posts it to the server API and logs the response. It
 * reports success after any upload attempt and failure when nothing valid is stored.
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

    private void uploadEmail(EmailModel emailModel) {
        Log.d("UploadEmailWorker", "upLoadEmail");
        EmailService service = ApiClient.getInstance().create(EmailService.class);
        EmailCall call = service.postEmail(emailModel);
        try {
            // execute() blocks on the worker's background thread. An IOException is only printed,
            // so doWork still returns success.
            ApiResponse apiResponse = call.execute().body();
            Log.d("UploadEmailWorker", "result: " + apiResponse.asString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("UploadEmailWorker", "doWork");

        EmailModel emailModel = AppContainer.from(getApplicationContext()).emailRepository().getLatest();
        if (emailModel != null && EmailValidator.isValid(emailModel.getEmail())) {
            uploadEmail(emailModel);
            return Result.success();
        }
        // Returning failure rather than retry means WorkManager will not run this request again.
        return Result.failure();
    }
}
