package com.inet.report.renderer.html;
