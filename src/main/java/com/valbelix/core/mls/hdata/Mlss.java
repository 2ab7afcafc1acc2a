/*
 * A translation row that MLSS queries and persists, with every member inherited from MlssBase.
 */
package com.valbelix.core.mls.hdata;

import com.valbelix.core.mls.hdata.base.MlssBase;

public class Mlss extends MlssBase {
	
}
