package api;

import com.galberia.applocker.retrofit.models.RecoveryPassModel;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RecoveryService {

    /** Asks the server to mail the recovery code to the address. */
    @POST("recovery/code")
    Call<ResponseBody> requestRecoveryCode(@Body RecoveryPassModel model);
}
