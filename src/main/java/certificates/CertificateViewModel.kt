/*
 * loadCertificates asks the API client for the certificates of the profile service's user id and
 * publishes the response body in certificationResult. Observers read it through
 * getCertificationResult.
 */
package certificates

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The signed-in learner's certificates, as the server lists them. */
class CertificateViewModel(application: Application) : AndroidViewModel(application) {

    private val certificationResult = MutableLiveData<CertificationResult?>()

    /**
     * Exposed as read-only LiveData so that only this view model sets the value.
     */
    fun getCertificationResult(): LiveData<CertificationResult?> = certificationResult

    fun loadCertificates() {
        val app = getApplication<AgyliaApplication>()
        val uid = app.userProfileService.userUID
        ApiClient(app).getLearnerCertificates(uid, object : Callback<CertificationResult> {
            override fun onResponse(call: Call<CertificationResult>, response: Response<CertificationResult>) {
                // An error status or an empty body is only logged and leaves the last published
                // result in place.
                if (response.isSuccessful && response.body() != null) {
                    certificationResult.value = response.body()
                } else {
                    Log.w("Certificates", "certificates: HTTP ${response.code()}")
                }
            }

            // Network and conversion failures are only logged, and observers get no update.
            override fun onFailure(call: Call<CertificationResult>, t: Throwable) {
                Log.w("Certificates", "certificates: $t")
            }
        })
    }
}
