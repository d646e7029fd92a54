/*
 * Shared protocol values: the port, the 512-channel limit that sizes frame buffers, and the magic
 * and version exchanged in the hello. It also holds the command codes sent as the first int of
 * each message header and the reply codes; callers mostly test replies against QDMX_REP_OK only.
 */
package net.lanravan.qdmx;

public interface QDmxConstants {

	int QDMX_PORT = 65168;
	int QDMX_MAX_CHANNEL	= 512;
	int QDMX_MAGIC			= 0x71646D78;
	int QDMX_VERSION		= 0x01050000;
	
	// command codes
	int QDMX_CMD_FETCH_UNIVERSES 			= 0x01;	 
	int QDMX_CMD_SET_CHANNELS				= 0x02;
	int QDMX_CMD_GET_CHANNELS				= 0x03;
	int QDMX_CMD_PING						= 0x04;
	int QDMX_CMD_ABOUT						= 0x05;
	int QDMX_CMD_STOP						= 0x06;
	int QDMX_CMD_VERSIONINFO				= 0x09;
	int QDMX_CMD_START_DRIVER				= 0x0A;
	int QDMX_CMD_STOP_DRIVER				= 0x0B;
	int QDMX_CMD_SETACTIVECHANNELSCOUNT		= 0x0C;
	int QDMX_CMD_REDETECT					= 0x08;
	int QDMX_CMD_STATUS						= 0x07;
	int QDMX_CMD_GETACTIVECHANNELSCOUNT 	= 0x0D;
	int QDMX_CMD_LISTEN_CHANNELS 			= 0x0E;
	int QDMX_CMD_CONFIGURE_UNIVERSE			= 0x0F;
	int QDMX_CMD_RECONFIGURE_UNIVERSE		= 0x10;
	int QDMX_CMD_PERMANENT_UNIVERSE			= 0x11;
	int QDMX_CMD_DRIVERS_LIST				= 0x12;

	int QDMX_REP_ERR					= 0;
	int QDMX_REP_OK						= 1;
	int QDMX_REP_BAD_VERSION			= 0x03;
	int QDMX_REP_NOT_FOUND				= 0x02;
	int QDMX_REP_UNKNOWN_COMMAND		= 0x04;
	int QDMX_REP_HASLOSTUNIVERSE		= 0x05;
	int QDMX_REP_UNSUPPORTED			= 0x06;
	
}
