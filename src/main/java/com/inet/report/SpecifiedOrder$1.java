package com.inet.report;
