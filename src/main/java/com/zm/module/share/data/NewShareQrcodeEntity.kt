/*
 * An empty class; newShareCode's LiveData of this type never gets a value.
 */
package com.zm.module.share.data

class NewShareQrcodeEntity
