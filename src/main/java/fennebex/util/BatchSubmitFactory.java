package fennebex.util;

import java.util.List;

public class BatchSubmitFactory {

	/**
	 * With GridType.LOCAL the grid batch types run in local parallel mode on this machine.
	 */
	public static BatchSubmitI getBatchSubmit(List<String> commandList, BatchType batchType, GridType gridType) {
		if (gridType == GridType.LOCAL && batchType.isGrid())
			batchType = BatchType.LOCAL_PARALLEL_MAKE;
		return new BatchSubmit(commandList, batchType, gridType);
	}
}
