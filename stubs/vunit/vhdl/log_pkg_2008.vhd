package log_pkg is end package; -- VHDL-2008
