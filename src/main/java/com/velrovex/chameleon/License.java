package com.velrovex.chameleon;

import java.util.Date;

/**
 * The License class is for setting up the license for Chameleon.
 */
public class License
{
    static
    {
        // this is the Library we're loading. A Win32 .dll on Windows
        System.loadLibrary("chm_java");
    }

    /**
     * Creates a License Object by:
     *  - Calling the CHMlicenseCreate()
     *  - Using CHMlicenseAddRef() to add a reference to the underlying native object
     * 
     * @throws ChameleonException
     */
    public License() throws ChameleonException
    {
        // Creating the native object and then calling AddRef means each License holds exactly one
        // reference, which release() drops.
        LicenseHandle = CHMlicenseCreate();
        CHMlicenseAddRef(LicenseHandle);
    }

    /**
     * Create a License object from an already initialized native License object
     * 
     * @param licenseHandle Handle to an already initialized native License Object
     * @throws ChameleonException
     */
    public License(long licenseHandle) throws ChameleonException
    {
        LicenseHandle = licenseHandle;
        // Takes its own reference on the given handle, so the caller's reference is left as it was
        // and this object releases only its own.
        CHMlicenseAddRef(LicenseHandle);
    }

    /**
     * Releases the underlying native license object
     *  - Checks to see if a native object is referenced
     *  - If yes, release the resource from the object
     *  - Set the handle to 0
     * 
     * @throws ChameleonException
     */
    public void release() throws ChameleonException
    {
        // The zero check makes release idempotent: a second call, or finalize after an explicit
        // release, does nothing.
        if (0 != LicenseHandle)
        {
            // License registers no event listener, so 0 is passed as the event handle.
            CHMlicenseRelease(LicenseHandle, 0);
            LicenseHandle = 0;
        }
    }

    /**
     * This method is called on clean up to ensure the release of resource used by the object.
     */
    protected void finalize() throws ChameleonException
    {
        // Safe to reach after an explicit release() because the handle is then 0 and nothing is
        // released twice.
        release();
    }

    /**
     * @return The handle of the underlying native object. 
     */
    private long getHandle()
    {
        return LicenseHandle;
    }

    /**
     * Checks to see if the underlying native license object is licensed
     * @return True if it is licensed, false otherwise
     * @throws ChameleonException
     */
    public boolean getIsLicensed() throws ChameleonException
    {
        // After release() the handle is 0, and this and every method below pass 0 to the native
        // layer.
        return CHMlicenseGetIsLicensed(LicenseHandle);
    }

    /**
    * Gets the proxy server setting.
    * 
    * @throws ChameleonException 
    * @returns Returns the proxy setting, for more details see setProxy 
    */
    public String getProxy() throws ChameleonException
    {
        return CHMlicenseGetProxy(LicenseHandle);
    }

    /**
    * Sets the proxy server.
    * 
    * @param proxy Setting the proxy for this application.
    * @throws ChameleonException 
    */

    public void setProxy(String proxy) throws ChameleonException
    {
        // The string is passed through unchanged; getProxy reads back whatever the native layer
        // holds.
        CHMlicenseSetProxy(LicenseHandle, proxy);
    }

    /**
     * Retrieves the Machine Id.
     * 
     * @return The Machine Id
     * @throws ChameleonException
     */
    public String getMachineId() throws ChameleonException
    {
        return CHMlicenseGetMachineId(LicenseHandle);
    }

    /**
     * Fetches the registration code.
     * @param fullToken
     * @param internalToken
     * @param originalToken
     * @param licenseServerToken
     * @return The licence string
     * @throws ChameleonException
     */
    public String fetchRegistrationCode(String fullToken, String internalToken, String originalToken, String licenseServerToken) throws ChameleonException
    {
        // All four tokens go to the native layer unchanged and in the same order.
        return CHMlicenseFetchRegistrationCode(LicenseHandle, fullToken, internalToken, originalToken, licenseServerToken);
    }

    /**
     * Registers the current machine.
     * 
     * @param registrationCode the licensing string
     * @throws ChameleonException
     */
    public void registerHost(String registrationCode) throws ChameleonException
    {
        CHMlicenseRegisterHost(LicenseHandle, registrationCode);
    }

    /**
     * Fetches a trial registration code.
     * @param expiryDate The expiration date on the registration code.
     * @param fullToken
     * @param internalToken
     * @param originalToken
     * @param licenseServerToken
     * @return The licence string
     * @throws ChameleonException
     */
    public String fetchTrialRegistrationCode(Date expiryDate, String fullToken, String internalToken, String originalToken, String licenseServerToken) throws ChameleonException
    {
        // The Date is handed to the native layer as a java.util.Date object, not as text.
        return CHMlicenseFetchTrialRegistrationCode(LicenseHandle, expiryDate, fullToken, internalToken, originalToken, licenseServerToken);
    }

    /**
     * Gets a registration code.
     * 
     * @param expiryDate The expiry date on the registration code
     * @param serialNumber
     * @param registrationCode1
     * @param registrationCode2
     * @param expiry
     * @param serialName
     * @return The license string/registration code
     * @throws ChameleonException
     */
    public String getRegistrationCode(Date expiryDate, String serialNumber, String registrationCode1, String registrationCode2, String expiry, String serialName) throws ChameleonException
    {
        // Both expiryDate and the expiry string are passed through; neither is derived from the
        // other here.
        return CHMlicenseGetRegistrationCode(LicenseHandle, expiryDate, serialNumber, registrationCode1, registrationCode2, expiry, serialName);
    }

    /**
     * Takes a trial registration code and a date and tries to perform a registration with the date and token
     * 
     * @param registrationCode The trial registration code
     * @param expiryDate The expiration date on the registration code.
     * @throws ChameleonException
     */
    public void registerTrialHost(String registrationCode, Date expiryDate) throws ChameleonException
    {
        // The Date object goes to the native layer unchanged, after the code.
        CHMlicenseRegisterTrialHost(LicenseHandle, registrationCode, expiryDate);
    }

    private native long CHMlicenseCreate() throws ChameleonException;

    private native void CHMlicenseAddRef(long licenseHandle) throws ChameleonException;

    private native void CHMlicenseRelease(long licenseHandle, long eventHandle) throws ChameleonException;

    private native boolean CHMlicenseGetIsLicensed(long licenseHandle) throws ChameleonException;

    private native String CHMlicenseGetProxy(long licenseHandle) throws ChameleonException;

    private native void CHMlicenseSetProxy(long licenseHandle, String proxySetting) throws ChameleonException;

    private native String CHMlicenseGetMachineId(long licenseHandle) throws ChameleonException;

    private native String CHMlicenseFetchRegistrationCode(long licenseHandle, String fullToken, String internalToken, String originalToken, String licenseServerToken) throws ChameleonException;

    private native void CHMlicenseRegisterHost(long licenseHandle, String licenseString) throws ChameleonException;

    private native String CHMlicenseFetchTrialRegistrationCode(long licenseHandle, Date expiryDate, String fullToken, String internalToken, String originalToken, String licenseServerToken) throws ChameleonException;

    private native String CHMlicenseGetRegistrationCode(long licenseHandle, Date expiryDate, String serialNumber, String registrationCode1, String registrationCode2, String expiry, String serialName) throws ChameleonException;

    private native void CHMlicenseRegisterTrialHost(long licenseHandle, String registrationCode, Date expiryDate) throws ChameleonException;

    private long LicenseHandle;
}
