/*
 * Chooses which request builder HTTPUrlTaskBase.getHttpStream uses.
 */
package jp.jalrito.memories.network;

enum HTTP_METHOD {
	GET_METHOD,
	POST_METHOD,
	PUT_METHOD,
	PATCH_METHOD,
	DELETE_METHOD,
};
