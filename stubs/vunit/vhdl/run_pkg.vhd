package run_pkg is end package;
