package com.valbelix.core.mlrs;

/** 
 * MLRS mapping entity. Used to map "opaque" url to user friendly ones.
 */ 
public class MlrsUrl extends MlrsUrlBase {

}
