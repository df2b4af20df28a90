/* libUniMD5: MD5Encode.PasswordEncode(s, key) returns the lowercase hex MD5 of the UTF-8 bytes of s followed by key. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_net_jaldanix_musedct2_MD5Encode_PasswordEncode(JNIEnv *env, jclass cls, jstring string, jstring key)
{
	static const char hex[] = "0123456789abcdef";
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
	jobject joined = (*env)->CallObjectMethod(env, string, concat, key);
	jobject bytes = (*env)->CallObjectMethod(env, joined, getBytes, (*env)->NewStringUTF(env, "UTF-8"));

	jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
	jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
	jmethodID digestMethod = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
	jobject md5 = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, (*env)->NewStringUTF(env, "MD5"));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jbyteArray digest = (jbyteArray) (*env)->CallObjectMethod(env, md5, digestMethod, bytes);

	jbyte sum[16];
	char text[33];
	(*env)->GetByteArrayRegion(env, digest, 0, 16, sum);
	for (int i = 0; i < 16; i++) {
		text[2 * i] = hex[(sum[i] >> 4) & 0x0F];
		text[2 * i + 1] = hex[sum[i] & 0x0F];
	}
	text[32] = '\0';
	return (*env)->NewStringUTF(env, text);
}
