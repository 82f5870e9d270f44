package app.s3transfer;

import com.amazonaws.auth.AWSSessionCredentials;

/**
 * The temporary credentials of the S3 session reply. The bucket and expiration come with them; the
 * S3 client reads only the keys and the token.
 */
public class S3SessionCredentials implements AWSSessionCredentials {

    private final String sessionToken;
    private final String secretKey;
    private final String accessKeyId;

    public S3SessionCredentials(String sessionToken, String secretKey, String accessKeyId, String bucket, long expiration) {
        this.sessionToken = sessionToken;
        this.secretKey = secretKey;
        this.accessKeyId = accessKeyId;
    }

    @Override
    public String getAWSAccessKeyId() {
        return accessKeyId;
    }

    @Override
    public String getAWSSecretKey() {
        return secretKey;
    }

    @Override
    public String getSessionToken() {
        return sessionToken;
    }
}
