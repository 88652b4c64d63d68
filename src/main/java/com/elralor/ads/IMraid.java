/*
 * Declares nine MRAID ad type codes inside a package-private interface.
 */
package com.elralor.ads;

//MRAID ad types
interface IMraid {

		public enum MRAID_AD_TYPE
		{
				MRW,
				MRA,
				MRCM,
				MRCC,
				MRIV,
				MRCE,
				MRFSV,
				MRAW,
				MRSP
		};
}
