package com.adventnet.iam;

/**
 * Stand-in for the hosting server's sign-in (IAM) proxy, which no registry serves. It only names
 * this service, as the SDK's init asks for it.
 */
public class IAMProxy {

    private IAMProxy() {
    }

    /**
     * @return the name of this service, from the system property {@code iam.service.name}, else
     * "StandInService".
     */
    public static String getServiceName() {
        return System.getProperty("iam.service.name", "StandInService");
    }
}
