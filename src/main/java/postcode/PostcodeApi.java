package postcode;

import com.obvotec.agylia.agylia.AgyliaApplication;
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient;
import com.obvotec.agylia.agylia.services.PostcodeService.PostcodeResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Looks postcodes up, by postcode or by place, at the postcode service (reached at the
 * configuration's "papi" service address). A postcode it does not know answers 404.
 */
public final class PostcodeApi {
    /**
     * Built once per instance, with the papi address as it is at construction.
     */
    private final PostcodeService service = ApiClient.retrofit(ApiClient.papiUrl(AgyliaApplication.Companion.getInstance())).create(PostcodeService.class);

    /** The postcodes near the place, longitude first. */
    public void findByLocation(String longitude, String latitude, Callback<PostcodeResponse> callback) {
        // Runs asynchronously. Retrofit on Android calls the callback on the main thread.
        service.nearest(longitude, latitude).enqueue(callback);
    }

    public void findByPostcode(String postcode, Callback<PostcodeResult> callback) {
        // An unknown postcode arrives in onResponse with status 404, not in onFailure. Retrofit
        // encodes the postcode as a path segment.
        service.lookup(postcode).enqueue(callback);
    }

    interface PostcodeService {
        @GET("postcodes")
        Call<PostcodeResponse> nearest(@Query("lon") String longitude, @Query("lat") String latitude);

        @GET("postcodes/{postcode}")
        Call<PostcodeResult> lookup(@Path("postcode") String postcode);
    }
}
