/*
 * Tracks one current country and language, checked against the cultures a Properties configuration
 * allows. init reads the generic language list, the default culture and the country list, maps
 * each country to its own languages or the generic ones, then applies the default culture. Both
 * setCulture methods check a pair against that map first and silently ignore anything invalid, so
 * the previous culture stays. The getters then list the current country's languages, the choices
 * other than the current ones, or every country_language combination.
 */
package com.valbelix.core.tools;

import com.activeidea.utils.StringTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>
 * Helps to find out wich languages are supported by the site.
 * <br/>This class relies on the given configuration properties to determine what countries and languages are supported.
 * <br/>To use that class, instanciate it and call setCulture, setLanguage or 
 * setCountry. Having the culture and languages adapted will allow i18n.
 *
 */
public class Culture {
	/**
	 * Country codes are stored upper-case and language codes lower-case, and every lookup compares
	 * exactly, so a culture such as "be_FR" never matches "BE_fr".
	 */
	private String[] countries = null;
	private String country = null;
	private String[] languages = null;
	private String language = null;
	/**
	 * Fallback language list, used both for countries without their own
	 * culture.languages.<country> key and by getAllLanguages when the current country's list is
	 * null or empty.
	 */
	private String[] genericLanuages = null;
	private String generciDefaultCulture = null;
	private Map<String, String[]> countryLanguages = null;
	
	/**
	 * Normalises case before validating, e.g. ("be", "FR") becomes "BE_fr"; codes that are not
	 * exactly two characters long leave the configured default in place.
	 */
	public Culture(String cty, String lg, Properties config) {
		init(config);
		if(lg != null && lg.length() == 2 && cty != null && cty.length() == 2) {
			setCulture(cty.toUpperCase() + "_" + lg.toLowerCase());
		}
	}
	
	public Culture(String clt, Properties config) {
		init(config);
		
		// A five-character value is still checked against the configured map inside setCulture, so
		// a wrong pair is ignored.
		if(clt != null && clt.length() == 5) {
			setCulture(clt);
		}
	}
	
	public Culture(Properties config) {
		init(config);
	}
	
	/**
	 * Order matters: the generic languages must exist before the map can fall back to them, and
	 * the countries before the map is built from them; the default culture comes last because it
	 * is validated against that map.
	 */
	protected void init(Properties config) {
		setGenericLanguages(config);
		setGenericDefaultCulture(config);
		setCountries(config);
		setCountryLanguagesMap(config);
		setCulture(generciDefaultCulture);
	}
	
	private void setGenericDefaultCulture(Properties config) {
		generciDefaultCulture = config.getProperty("culture.default", "BE_fr");
	}
	
	private void setGenericLanguages(Properties config) {
		String genericLanguagesStr = config.getProperty("culture.languages", "fr");
		genericLanuages = StringTools.splitStr(genericLanguagesStr.toLowerCase(), ';');
	}
	
	private void setCountries(Properties config) {
		String countriesStr = config.getProperty("culture.countries", "BE");
		countries = StringTools.splitStr(countriesStr.toUpperCase(), ';');
	}
	
	private void setCountryLanguagesMap(Properties config) {
		countryLanguages = new HashMap<String, String[]>();
		
		if(countries != null && countries.length > 0) {
			for(int i = 0; i < countries.length; i++) {
				String country = countries[i];
				String[] languages = getCountryLanguages(country, config);
				countryLanguages.put(country, languages);
			}
		}
	}

	private String[] getCountryLanguages(String country, Properties config) {
		// The per-country key uses the lower-cased code, e.g. country "BE" reads
		// culture.languages.be; without that key the country shares the generic array itself.
		String countryLanguagesStr = config.getProperty("culture.languages." + country.toLowerCase());
		
		if(countryLanguagesStr == null) {
			return(genericLanuages);
		}else {
			return(StringTools.splitStr(countryLanguagesStr.toLowerCase(), ';'));
		}
	}
	
	private String getDefaultCountryCulture(String country, Properties config) {
		return(config.getProperty("culture.default." + country));
	}
	
	private boolean isValidCulture(String culture) {
		if(culture == null || culture.length() != 5) {
			return(false);
		}
		if(doesCultureExist(culture)) {
			return(true);
		}else {
			return(false);
		}
	}
	
	private boolean isValidLanguage(String country, String language) {
		if(language == null || language.length() != 2) {
			return(false);
		}
		if(doesLanguageExist(country, language)) {
			return(true);
		}else {
			return(false);
		}
	}
	
	private boolean isValidCountry(String country) {
		if(country == null || country.length() != 2) {
			return(false);
		}
		if(doesCountryExist(country)) {
			return(true);
		}else {
			return(false);
		}
	}
	
	private boolean doesCountryExist(String country) {
		for(int i = 0; i < countries.length; i++) {
			if(countries[i].equals(country)) {
				return(true);
			}
		}
		return(false);
	}
	
	private boolean doesLanguageExist(String country, String language) {
		String[] languagesForCountry = countryLanguages.get(country);
		if(languagesForCountry != null) {
			for(int i = 0; i < languagesForCountry.length; i++) {
				if(languagesForCountry[i].equals(language)) {
					return(true);
				}
			}
		}else {
			return(false);
		}
		
		return(false);
	}
	
	private boolean doesCultureExist(String culture) {
		// The character at index 2 is never checked, so "BE-fr" and "BE_fr" are both accepted;
		// "BE_nl" yields country "BE" and language "nl".
		String country = culture.substring(0, 2);
		String language = culture.substring(3, 5);
		
		if(doesLanguageExist(country, language)) {
			return(true);
		}else {
			return(false);
		}
	}
	
	/**
	 * To retrieve the culture
	 * @return the culture
	 */
	public String getCulture() {
		// Yields "null_null" when no valid culture has been applied, for instance when
		// culture.default names a pair that is not in the map.
		return(country + "_" + language);
	}
	
	/**
	 * To set the culture
	 * @param country country code of the culture
	 * @param language language codeof the culture
	 */
	public void setCulture(String country, String language) {
		// Country is set before language because setLanguage validates against the current country
		// field, not the argument.
		if(isValidCountry(country) && isValidLanguage(country, language)) {
			setCountry(country);
			setLanguage(language);
			setLanguages(country);
		}
	}
	
	private void setLanguages(String country) {
		languages = countryLanguages.get(country);
	}

	/**
	 * To set the culture
	 * @param culture culture code, country and language separated by one character
	 */
	public void setCulture(String culture) {
		// Invalid input lands in the empty branch and leaves country, language and languages
		// unchanged.
		if(culture == null || culture.length() != 5 || !isValidCulture(culture)) {
			
		}else {
			String country = culture.substring(0, 2);
			setCountry(country);
			String language = culture.substring(3, 5);
			setLanguage(language);
			setLanguages(country);
		}
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		// Checked against the current country, so with no country set yet, or a language of
		// another country, the call does nothing.
		if(doesLanguageExist(country, language)) {
			this.language = language.toLowerCase();
		}
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		// Not checked against the country list and does not refresh languages; only the setCulture
		// paths validate first and update languages alongside.
		this.country = country.toUpperCase();
	}
	
	public String[] getAllLanguages() {
		if(languages == null || languages.length == 0) {
			return(genericLanuages);
		}else {
			return(languages);
		}
	}
	
	public String[] getOtherLanguages() {
		String[] allLanguages = getAllLanguages();
		
		if(language == null) {
			return(allLanguages);
		}
		
		// The array is sized for the current language appearing exactly once in the list; e.g.
		// ["fr", "nl", "en"] with language "nl" gives ["fr", "en"].
		String[] otherLanguages = new String[allLanguages.length - 1];
		int j = 0;
		for(int i = 0; i < allLanguages.length; i++) {
			if(!(allLanguages[i].equals(language))) {
				otherLanguages[j++] = allLanguages[i];
			}
		}
		
		return(otherLanguages);
	}
	
	public String[] getAllCountries() {
		return(countries);
	}
	
	public String[] getOtherCountries() {
		if(country == null) {
			return(countries);
		}
		
		// Same sizing rule as for languages: with countries ["BE", "FR"] and country "BE" the
		// result is ["FR"].
		String[] otherCountries = new String[countries.length - 1];
		int j = 0;
		for(int i = 0; i < countries.length; i++) {
			if(!countries[i].equals(country)) {
				otherCountries[j++] = countries[i];
			}
		}
		
		return(otherCountries);
	}
	
	@Override
	public String toString() {
		return(this.getCulture());
	}
	
	/**
	 * Iterates over countryLanguages map and combines each Country with each of its Languages
	 * @return all the possible combinations of Country and Language
	 */
	public String[] getAllCultures() {
		// Map keys are distinct countries, so the set only merges a language repeated within one
		// country's list; set iteration order is not fixed, so the returned array has no
		// guaranteed order.
		Set<String> allCultures = new HashSet<String>(); //So that all the values are unique !
		@SuppressWarnings("rawtypes")
		Iterator it = countryLanguages.entrySet().iterator();
		while (it.hasNext()) {
	        @SuppressWarnings("unchecked")
			Map.Entry<String, String[]> pairs = (Map.Entry<String, String[]>)it.next();
	        String country = pairs.getKey();
	        String[] languages = pairs.getValue();
	        
	        if(languages != null && languages.length > 0) {
	        	for(int i = 0; i < languages.length; i++) {
	        		allCultures.add(country + "_" + languages[i]);
	        	}
	        }
	    }
		
		return(allCultures.toArray(new String[allCultures.size()]));
	}
}
