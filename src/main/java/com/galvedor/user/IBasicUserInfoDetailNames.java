package com.galvedor.user;

/**
 * The names of a user's basic details, as keys of the details map of the licence system.
 */
public interface IBasicUserInfoDetailNames {
	String EMAIL = "IZS-Email";
	/** The recovery e-mail. */
	String ADDITIONAL_EMAIL = "IZS-AdditionalEmail";
	String FULL_NAME = "IZS-FullName";
	String FIRST_NAME = "IZS-FirstName";
	String MIDDLE_NAME = "IZS-MiddleName";
	String LAST_NAME = "IZS-LastName";
	String JOB_TITLE = "IZS-JobTitle";
	String COMPANY_NAME = "IZS-CompanyName";
	String ADDRESS = "IZS-Address";
	String ADDRESS_2 = "IZS-Address-2";
	String ADDRESS_3 = "IZS-Address-3";
	String STATE_PROVINCE = "IZS-StateProvince";
	String ZIP_CODE = "IZS-ZipCode";
	String CITY = "IZS-City";
	String COUNTRY = "IZS-Country";
	String WORK_PHONE = "IZS-WorkPhone";
	String WORK_MOBILE = "IZS-WorkMobile";
}
