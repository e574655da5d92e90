/*
 * Declares an interface holding only a nine-constant ad-type enum.
 */
package com.obvorix.foaeobwx311050;

/**
 * interface of MRAID
 */
interface IMraid {
	enum MRAID_AD_TYPE {
			MRW,
			MRA,
			MRCM,
			MRCC,
			MRIV,
			MRCE,
			MRFSV,
			MRAW,
			MRSP};


}
