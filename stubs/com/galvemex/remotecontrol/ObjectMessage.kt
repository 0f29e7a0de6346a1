// Stand-in for the SDK's object change message, which the object observer adapter passes on unread.
package com.galvemex.remotecontrol

interface ObjectMessage
