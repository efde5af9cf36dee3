-- Parallel modes (load after a job's data): finish and period-end batches run as CalcTaskAction jobs; the unabsorbed
-- fees of a period-end run's other cost objects as MfgUnAbsorbFeeCalcTaskAction / ProcessMfgFeeCalcTaskAction jobs.
INSERT INTO t_cad_bgparam (fid, fparamkey, fparamvalue) VALUES
  (9901, 'scaFinishParallel', '1'), (9902, 'scaPeriodEndParallel', '1'), (9903, 'isMfgUnAbsorbConcurrency', '1');
